package net.mivorio.dev260045.app790958;

/**
 * How the player plays the screens' tracks.
 */
public enum PlayerType {
    STREAM
}
