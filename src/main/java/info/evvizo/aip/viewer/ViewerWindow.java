/*
 * Shows a small Swing window that stands for the running viewer: it can open archive files or
 * folders into the Library, point the browser at the server, or quit. Its labels come from
 * Templates in the language chosen from the system locale, since there is no cookie or request
 * header to go on, and the layout is mirrored for right-to-left languages. Closing the window and
 * pressing Quit both dispose the frame and then run the quit callback.
 */
package info.evvizo.aip.viewer;

final class ViewerWindow {

  private ViewerWindow() {
  }

  static void show(java.net.URI address, Library library, Runnable quit) {
    String lang = ViewerServer.language(null, null);
    // Swing components are built and shown on the event dispatch thread.
    javax.swing.SwingUtilities.invokeLater(() -> {
      final javax.swing.JFrame frame = new javax.swing.JFrame(Templates.message(lang, "app.title"));
      // Closing is routed through the listener below so the quit callback runs rather than the
      // frame only hiding.
      frame.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new java.awt.event.WindowAdapter() {
        @Override
        public void windowClosing(java.awt.event.WindowEvent e) {
          frame.dispose();
          quit.run();
        }
      });
      javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
      panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
      panel.add(new javax.swing.JLabel(Templates.message(lang, "window.running")), java.awt.BorderLayout.NORTH);
      javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING));
      javax.swing.JButton open = new javax.swing.JButton(Templates.message(lang, "window.open"));
      open.addActionListener(e -> {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(frame) == javax.swing.JFileChooser.APPROVE_OPTION) {
          java.io.File[] files = chooser.getSelectedFiles();
          // Opening can be slow, so it runs off the event thread to keep the window responsive.
          new Thread(() -> {
            String first = null;
            for (java.io.File f : files) {
              java.util.List<OpenAip> opened = library.open(f.toPath());
              // Only the first AIP opened across all the chosen files decides which page is shown.
              if (first == null && !opened.isEmpty())
                first = opened.get(0).id();
            }
            String path = first == null ? "/" : "/aip/" + first;
            AipViewer.browse(java.net.URI.create(address.toString().replace("/?key=", path + "?key=")));
          }, "aip-viewer-open").start();
        }
      });
      javax.swing.JButton browser = new javax.swing.JButton(Templates.message(lang, "window.browser"));
      browser.addActionListener(e -> AipViewer.browse(address));
      javax.swing.JButton stop = new javax.swing.JButton(Templates.message(lang, "window.quit"));
      stop.addActionListener(e -> {
        frame.dispose();
        quit.run();
      });
      buttons.add(open);
      buttons.add(browser);
      buttons.add(stop);
      panel.add(buttons, java.awt.BorderLayout.CENTER);
      frame.setContentPane(panel);
      if (Templates.rtl(lang))
        frame.applyComponentOrientation(java.awt.ComponentOrientation.getOrientation(java.util.Locale.forLanguageTag(lang)));
      frame.pack();
      frame.setLocationByPlatform(true);
      frame.setVisible(true);
    });
  }
}
