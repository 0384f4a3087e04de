// Stand-in for Tauri's Android plugin annotations, which can't be had here: plain runtime markers.
package app.tauri.annotation

annotation class Command

annotation class TauriPlugin

annotation class ActivityCallback
