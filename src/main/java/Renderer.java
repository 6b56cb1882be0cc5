/**
 * Declares no fields or methods; subclasses inherit nothing from it.
 */
abstract class Renderer
{
}
