// Shows and hides the modal dialogs of the FsModal component.
define(["jquery", "bootstrap/modal"], function ($) {
    return {
        activate: function (id) {
            $("#" + id).modal("show");
        },
        hide: function (id) {
            $("#" + id).modal("hide");
        }
    };
});
