// Copies the text of the source element when the button is clicked; its tooltip says so.
define(["jquery", "bootstrap/tooltip"], function ($) {
    return function (sourceId, buttonId, copyMessage, copiedMessage) {
        var button = $("#" + buttonId);
        button.attr("title", copyMessage).tooltip();
        button.on("click", function () {
            var range = document.createRange();
            range.selectNodeContents(document.getElementById(sourceId));
            var selection = window.getSelection();
            selection.removeAllRanges();
            selection.addRange(range);
            document.execCommand("copy");
            button.attr("data-original-title", copiedMessage).tooltip("show");
            button.attr("data-original-title", copyMessage);
        });
    };
});
