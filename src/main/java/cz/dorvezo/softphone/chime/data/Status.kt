package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.Json

enum class RecordingStatus { Starting, Running, Stopped }

class StatusInfo(private val success: Boolean, private val message: String) {
    fun isSuccess() = success
    fun message() = message
}

/** One room field, named as the server names it, and its new value. */
class FieldChange(val name: String, val value: Json)
