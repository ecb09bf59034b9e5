/*
 * Wraps a RenameFailure as an exception whose message is the failure name.
 */
package com.garrolio.app.records

class RenameException(val failure: RenameFailure) : Exception(failure.name)
