/*
 * Declares an empty final class with no fields or methods.
 */
package de.alderix.apps.rebuild;

public final class OmFirebaseMessagingService$$ExternalSyntheticBackport7 {
}
