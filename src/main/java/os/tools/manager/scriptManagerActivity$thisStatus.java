package os.tools.manager;

/**
 * What scriptManagerActivity is doing: plain browsing, selecting files, or choosing the
 * destination of a copy, move or link.
 */
enum scriptManagerActivity$thisStatus {
	BROWSING, BROWSING_MULTISELECT, COPYNG, MOVING, LINKING
}
