package app.geo;

/**
 * Base command whose run simply executes it; subclasses supply execute and cancel.
 */
public abstract class AbstractCommand implements Command {
    /**
     * Runs this command by delegating to {@link #execute()}.
     */
    @Override
    public void run() {
        execute();
    }

    /**
     * @return a description for this command.
     *         The default method returns {@code null}.
     */
    @Override
    public String getDescription() {
        return null;
    }
}
