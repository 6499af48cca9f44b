/*
 * Abstract unit of connection work; subclasses supply the execute body.
 */
package app.connectionless;

public abstract class ConnectionTask {
    
    public abstract void execute();
}
