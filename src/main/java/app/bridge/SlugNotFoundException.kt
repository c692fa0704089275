/*
 * Signals a missing slug in storage with a fixed error identifier as message.
 */
package app.bridge

class SlugNotFoundException : Exception("Ralrirel.StorageServiceError." + "slugNotFound")
