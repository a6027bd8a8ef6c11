package com.altalin.app.ui

/**
 * icon takes one DsIcon path string; id is what onOpen receives.
 */
data class ModuleDef(val id: String, val title: String, val icon: String)
