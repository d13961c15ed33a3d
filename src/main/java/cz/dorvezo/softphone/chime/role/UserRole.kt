/*
 * Meeting roles; Room.isModerator counts both OWNER and MODERATOR.
 */
package cz.dorvezo.softphone.chime.role

enum class UserRole { OWNER, MODERATOR, ATTENDEE }
