// Injected into each page by WebViewShell.injectJQueryScript (the page brings jQuery's $).
var an = an || {};
an.android = {
	// Turns the page's links to local audio files into native playaudio calls
	fixLocalAudio: function() {
		$('a[href$=".mp3"], a[href$=".ogg"], a[href$=".wav"], a[href$=".m4a"]').each(function() {
			if (this.href.indexOf('file://') === 0) {
				this.href = 'native://priletro.com/playaudio' + this.href.substring('file://'.length);
			}
		});
	}
};

var an_focusInput = null;
$(document).on('focus', 'input, textarea', function() { an_focusInput = this; });

// Puts a picker's value into the input that had the focus
function an_updateFocusInput(value) {
	var input = an_focusInput || document.activeElement;
	if (input) {
		$(input).val(value).trigger('change');
	}
}
