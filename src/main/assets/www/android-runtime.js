// Loaded by index.html from the app's own origin (the page's CSP allows no inline script):
// marks the document as running inside the Android app.
document.documentElement.dataset.runtime = "android";
