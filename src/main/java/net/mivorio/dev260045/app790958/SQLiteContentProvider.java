/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread in a ThreadLocal.
 */
package net.mivorio.dev260045.app790958;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
