/*
 * Generic form of the same pattern: a Supplier runs on a JavaFX background thread and its result
 * or error goes to optional typed handlers. The Builder stores the supplier and handlers, and
 * build wraps the handlers in Optionals. run installs listeners that pass the produced value to
 * onSuccess or the exception to onFailed, then cancel the service so it does not repeat. Because
 * run uses restart, it can be called again for another single run.
 */
package com.ixlalor.certeurope.framework.client.service;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

public class ClientScheduledService<T> extends ScheduledService<T> {

    // code launched by the task
    private final Supplier<T> executor;

    // event launched when task is successful
    private final Optional<Consumer<T>> onSuccess;

    // event launched when task is failed
    private final Optional<Consumer<Throwable>> onFailed;


    public static final <T> Builder<T> builder(Supplier<T> executed) {
        return new Builder<T>(executed);
    }

    private ClientScheduledService(Supplier<T> executed, Optional<Consumer<T>> onSuccess, Optional<Consumer<Throwable>> onFailed) {
        Preconditions.checkArgument(Objects.nonNull(executed));
        Preconditions.checkArgument(Objects.nonNull(onSuccess));
        Preconditions.checkArgument(Objects.nonNull(onFailed));

        this.executor = executed;
        this.onSuccess = onSuccess;
        this.onFailed = onFailed;
    }

    @Override
    protected Task<T> createTask() {
        return new Task<T>() {
            @Override
            protected T call() throws Exception {
                // The returned value becomes the service value read by the success listener; a
                // thrown exception fails the service instead.
                return executor.get();
            }


        };
    }

    /**
     * Launch the executor based on periodicity {@link ClientScheduledService#getPeriod()}
     */
    public void run() {
        setOnSucceeded(event ->{
            // The event source is this service, so getValue gives the value just returned by the
            // supplier; the cast is unchecked.
            onSuccess.ifPresent(handler -> handler.accept((T)event.getSource().getValue()));
            cancel();
        });
        setOnFailed(event ->{
            // getException holds the Throwable thrown by the supplier for the run that failed.
            onFailed.ifPresent(handler -> handler.accept(getException()));
            cancel();
        });

        setRestartOnFailure(false);
        ready();
        // restart cancels any run in progress and resets the state before starting, so unlike
        // start it does not throw when the service is already running or finished.
        restart();
    }




    public static class Builder<T> {

        private final Supplier<T> executor;

        private Consumer<T> onSuccess;

        private Consumer<Throwable> onFailed;

        private Builder(Supplier<T> executed) {
            Preconditions.checkArgument(Objects.nonNull(executed));
            this.executor = executed;
        }

        public Builder<T> onSuccess(Consumer<T> onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        public Builder<T> onFailed(Consumer<Throwable> onFailed) {
            this.onFailed = onFailed;
            return this;
        }

        public final ClientScheduledService build() {
            return new ClientScheduledService<T>(executor,  Optional.ofNullable(onSuccess), Optional.ofNullable(onFailed));

        }


    }

}
