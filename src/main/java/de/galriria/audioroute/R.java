package de.galriria.audioroute;

public final class R {
    private R() {}
}
