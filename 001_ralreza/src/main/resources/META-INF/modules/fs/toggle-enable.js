// Enables the target fields while the checkbox is checked; targetIds are separated by commas.
define([], function () {
    return function (checkboxId, targetIds) {
        var checkbox = document.getElementById(checkboxId);
        var update = function () {
            targetIds.split(",").forEach(function (id) {
                document.getElementById(id).disabled = !checkbox.checked;
            });
        };
        checkbox.addEventListener("change", update);
        update();
    };
});
