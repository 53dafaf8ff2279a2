package app.di;

/**
 * Base class of the application component.
 */
public abstract class GeneratedInjector
        implements ApplicationInjector {
    /**
     * The class is abstract, so only a concrete subclass such as AppComponentImpl can be created.
     */
    public GeneratedInjector(){}

}
