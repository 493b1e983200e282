/* Injected by V2Fragment after every page load, as one javascript: URL (line breaks are dropped, so
   every statement ends with a semicolon and comments are block comments). Tells the app whether the
   page is scrolled to the top, so that pull-to-refresh works only there. */
(function () {
    if (!window.androidInterface || window.androidScrollHooked) {
        return;
    }
    window.androidScrollHooked = true;
    var atTop = null;
    var report = function () {
        var top = (window.pageYOffset || document.documentElement.scrollTop || 0) <= 0;
        if (top !== atTop) {
            atTop = top;
            window.androidInterface.onTopScroll(top);
        }
    };
    window.addEventListener('scroll', report);
    report();
})();
