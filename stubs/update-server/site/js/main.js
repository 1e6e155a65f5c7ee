// The page's side of the bridges that MainActivity registers.
var $ = function (id) { return document.getElementById(id); };

$("version").textContent = AmaniUpdate.current();

$("check").onclick = function () { AmaniUpdate.check(); };
$("apply").onclick = function () { AmaniUpdate.apply(); };
window.__amaniUpdate = function (state, version, message) {
	$("update").textContent = state + " " + version + " " + message;
	$("apply").hidden = state !== "ready";
};

var said = 0;
$("speak").onclick = function () {
	AmaniTTS.speak($("text").value, $("lang").value, 1, 1, 1, "k" + (++said));
};
window.__ttsDone = function (key, ok) { $("spoken").textContent = key + (ok ? " spoken" : " failed"); };

$("volume").value = AmaniAudio.getVolume();
$("volume").oninput = function () { AmaniAudio.setVolume(parseFloat(this.value)); };
