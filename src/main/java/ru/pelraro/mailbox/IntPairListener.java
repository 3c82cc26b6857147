/*
 * Callback that receives a pair of ints named from and to.
 */
package ru.pelraro.mailbox;

public interface IntPairListener {

    void accept(int from, int to);

}
