// Page script: served to each page at "assets/polar.js" of its module. The app's bridge is the
// object "polar" (rate, message, setText, getText); the app sends page events
// ("became-visible", "closed-blob") through polarEvent, which the page hears as the DOM event
// "polar-<name>".
window.polarEvent = function (name) {
    document.dispatchEvent(new Event('polar-' + name));
};
