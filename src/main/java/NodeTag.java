/**
 * Tag type that selects the package-private ListNode constructor.
 */
class NodeTag {}
