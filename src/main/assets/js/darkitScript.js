// Recolours the page green text on a black background
(function () {
    var all = document.getElementsByTagName("*");
    for (var i = 0; i < all.length; i++) {
        all[i].style.setProperty("color", "#0F0", "important");
        all[i].style.setProperty("background-color", "#000", "important");
    }
})();
