/**
 * Has no members.
 */
class AccessTag {

}
