/**
 * Declares an empty class with no members, used as a parameter type by TextLayout.
 */
class Placeholder2 {}
