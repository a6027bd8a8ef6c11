/*
 * A recent summary error; ns is null when the JSON omits it.
 */
package com.altalin.app.core

data class ErrItem(val t: String, val info: String, val ns: String?)
