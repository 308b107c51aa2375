/*
 * Marks the payload-less types in ChatEnvelope.parse, so their envelopes still get a non-null
 * message.
 */
package com.elvetra.libs.chat.protocol;

public class Signal {
}
