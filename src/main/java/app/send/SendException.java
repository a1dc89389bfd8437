/*
 * Empty IOException subtype; the receiver drops impressions whose send throws it.
 */
package app.send;

import java.io.IOException;

public class SendException extends IOException {
}
