// The viewer's one script: the Open control. Its texts come from the page's js-messages block.
"use strict";
(function () {
  var block = document.getElementById("js-messages");
  var messages = block ? JSON.parse(block.textContent) : {};
  function t(key, arg) {
    return (messages[key] || key).replace("{0}", arg === undefined ? "" : arg);
  }

  // The chosen file streams to POST /open, which answers the page to go to.
  var input = document.getElementById("open-file");
  if (input) input.addEventListener("change", function () {
    var file = input.files[0];
    var status = document.getElementById("open-status");
    if (!file) return;
    status.textContent = t("opening", file.name);
    fetch("/open?name=" + encodeURIComponent(file.name), {
      method: "POST",
      headers: { "X-Viewer-Key": input.dataset.key, "Content-Type": "application/octet-stream" },
      body: file
    }).then(function (r) {
      if (!r.ok) throw new Error(r.status);
      return r.text();
    }).then(function (to) {
      location.href = to;
    }).catch(function () {
      status.textContent = t("openFailed");
    });
  });
})();
