package ru.pelraro.auth;

import android.accounts.Account;

/**
 * Name and type of the account an authentication step runs for.
 */
class AccountKey {

    final String name;

    final String type;

    /**
     * Copies the name and type. A null account throws NullPointerException here.
     */
    AccountKey(Account account) {
        this.name = account.name;
        this.type = account.type;
    }
}
