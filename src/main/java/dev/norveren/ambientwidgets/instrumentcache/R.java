package dev.norveren.ambientwidgets.instrumentcache;

public final class R {
	private R() {
	}
}
