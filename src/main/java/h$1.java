/**
 * Empty class with no fields or methods, so no behaviour here.
 */
class h$1
{
}
