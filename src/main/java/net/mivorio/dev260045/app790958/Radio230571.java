package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230571 as far as its track-info listeners (Radio230571$15..$18) reach it.
 */
public class Radio230571 extends TrackInfoScreen {
}
