package net.mivorio.dev260045.app790958;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups. The screens keep the running lookup in a field of this
 * type and cancel it when the progress dialog is cancelled; a cancelled lookup delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
