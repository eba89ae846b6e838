/*
 * Ad exception built from an error code alone, with an empty message.
 */
package com.valtavo.logic.core.ads

class ADLoadResult constructor(errorCode: String) : ADException(errorCode,"")
