package com.sydalia.shared.util.requests.progress.user.notify;

/**
 * The icon the user interface shows beside an error message.
 */
public enum NotifyRequestIcon {
	INFO,
	WARNING
}
