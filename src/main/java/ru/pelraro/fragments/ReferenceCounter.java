package ru.pelraro.fragments;

/**
 * Calls {@link #onActivated()} when the first activation arrives and
 * {@link #onDeactivated()} when the last one is released.
 */
public abstract class ReferenceCounter implements CounterListener {

	/**
	 * Number of activations not yet released; nothing guards it against going below zero.
	 */
	private int count;

	@Override
	public final void onActiveChanged(boolean active) {
		// The hook fires before the increment, so onActivated sees count still at 0.
		if (active) {
			if (count == 0) {
				onActivated();
			}
			count++;
		} else {
			// The decrement comes first, so onDeactivated runs exactly when the last release
			// brings count back to 0.
			count--;
			if (count == 0) {
				onDeactivated();
			}
		}
	}

	protected abstract void onActivated();

	protected abstract void onDeactivated();
}
