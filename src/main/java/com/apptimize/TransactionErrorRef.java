/*
 * Exposes the TransactionTooLargeException class object through a public static field.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class TransactionErrorRef
{

    public static Class<TransactionTooLargeException> transactionErrorClass = TransactionTooLargeException.class;
}
