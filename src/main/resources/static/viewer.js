// The viewer's one script: the Open control and the graph. Its texts come from the page's
// js-messages block, the graph from its graph-data block.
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

  var data = document.getElementById("graph-data");
  if (data) draw(JSON.parse(data.textContent));

  // The focus (the first node) in the middle, and each node on a ring by its steps from it.
  function draw(g) {
    var SVG = "http://www.w3.org/2000/svg";
    function el(name, attrs, parent) {
      var e = document.createElementNS(SVG, name);
      for (var k in attrs) e.setAttribute(k, attrs[k]);
      if (parent) parent.appendChild(e);
      return e;
    }
    var near = {}, step = {}, rings = [];
    g.nodes.forEach(function (n) { near[n.iri] = []; });
    g.edges.forEach(function (e) { near[e.from].push(e.to); near[e.to].push(e.from); });
    var queue = [g.nodes[0].iri];
    step[queue[0]] = 0;
    while (queue.length) {
      var at = queue.shift();
      near[at].forEach(function (o) {
        if (!(o in step)) { step[o] = step[at] + 1; queue.push(o); }
      });
    }
    g.nodes.forEach(function (n) {
      var k = n.iri in step ? step[n.iri] : rings.length;
      (rings[k] = rings[k] || []).push(n);
    });
    // Each ring is far enough from the last, and long enough for its nodes, which follow the
    // order of the nodes they hang from on the ring before.
    var place = {}, angle = {}, radius = 0;
    function from(n) {
      var p = near[n.iri].filter(function (o) { return step[o] === step[n.iri] - 1; })[0];
      return p === undefined ? 0 : angle[p];
    }
    rings.forEach(function (ring, k) {
      if (k > 0) radius = Math.max(radius + 150, ring.length * 34 / (2 * Math.PI));
      ring.sort(function (a, b) { return from(a) - from(b); });
      ring.forEach(function (n, i) {
        var a = angle[n.iri] = 2 * Math.PI * i / ring.length + k * 0.5;
        place[n.iri] = { x: radius * Math.cos(a), y: radius * Math.sin(a) };
      });
    });
    var size = 2 * radius + 320;
    var svg = el("svg", { viewBox: [-size / 2, -size / 2, size, size].join(" "), role: "img" },
      document.getElementById("graph"));
    g.edges.forEach(function (e) {
      var a = place[e.from], b = place[e.to];
      var edge = el("g", { "class": "edge" + (e.cross ? " cross" : "") }, svg);
      el("line", { x1: a.x, y1: a.y, x2: b.x, y2: b.y }, edge);
      el("text", { x: (a.x + b.x) / 2, y: (a.y + b.y) / 2 - 3 }, edge).textContent = e.label;
    });
    var shown = [];
    g.nodes.forEach(function (n, i) {
      var p = place[n.iri];
      // A node with a page of its own is a link to it; every node is chosen by focus or hover.
      var node = n.detail ? el("a", { href: n.detail }, svg) : el("g", { tabindex: 0 }, svg);
      node.setAttribute("class", "node " + n.group + (i === 0 ? " focus" : ""));
      el("title", {}, node).textContent = n.tooltip;
      el("circle", { cx: p.x, cy: p.y, r: i === 0 ? 16 : 10 }, node);
      el("text", { x: p.x, y: p.y + 26 }, node).textContent =
        n.label.length > 28 ? n.label.slice(0, 27) + "\u2026" : n.label;
      ["focus", "mouseenter", "click"].forEach(function (ev) {
        node.addEventListener(ev, function () { choose(n); });
      });
      shown.push({ node: node, data: n });
    });
    var mark = document.getElementById("graph-mark");
    mark.addEventListener("change", function () {
      shown.forEach(function (s) {
        s.node.classList.toggle("marked", mark.value !== "" && s.data.properties.indexOf(mark.value) >= 0);
      });
    });
    choose(g.nodes[0]);
  }

  // The chosen node's name, its page, and its web links.
  function choose(n) {
    var panel = document.getElementById("graph-chosen");
    panel.textContent = "";
    function add(name, text, parent) {
      var e = document.createElement(name);
      if (text) e.textContent = text;
      (parent || panel).appendChild(e);
      return e;
    }
    add("h2", n.label);
    add("p", n.types.join(", ")).className = "muted";
    if (n.detail) add("a", t("openPage"), add("p")).href = n.detail;
    add("h3", t("links"));
    if (!n.links.length) add("p", t("noLinks"));
    else {
      var list = add("ul");
      n.links.forEach(function (l) {
        var a = add("a", l.url, add("li", l.property + ": "));
        a.href = l.url;
        a.target = "_blank";
        a.rel = "noopener noreferrer external";
      });
    }
  }
})();
