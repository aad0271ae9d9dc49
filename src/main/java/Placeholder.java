/**
 * Empty type whose only use is as an argument that a PathState constructor ignores.
 */
class Placeholder
{
}
