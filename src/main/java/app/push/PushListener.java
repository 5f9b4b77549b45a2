/*
 * Callback that gets the error text when a push message cannot be broadcast.
 */
package app.push;

public interface PushListener {
    void onFailure(String error);
}
