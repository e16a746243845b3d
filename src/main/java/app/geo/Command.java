package app.geo;

public interface Command {

    /**
     * Callers may use run or execute; the abstract base makes run call execute.
     */
    void execute();

    void cancel();

    void run();

    /**
     * @return a description for this command, may be {@code null}
     */
    String getDescription();
}
