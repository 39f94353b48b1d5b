package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230536 as far as its track-info listeners (Radio230536$15..$18) reach it.
 */
public class Radio230536 extends TrackInfoScreen {
}
