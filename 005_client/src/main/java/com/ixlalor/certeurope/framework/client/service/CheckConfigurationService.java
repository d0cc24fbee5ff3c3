/*
 * Runs a supplied Executor on a JavaFX background thread through a ScheduledService and reports
 * the outcome to optional handlers. A Builder collects the executor and the handlers, and build
 * wraps each handler in an Optional so an unset one is simply skipped. checkVersion installs the
 * success and failure listeners and then starts the service. Each listener cancels the service
 * after calling its handler, so the first run that succeeds or fails ends the periodic cycle
 * instead of letting it schedule another run.
 */
package com.ixlalor.certeurope.framework.client.service;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.utils.Executor;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

/**
 * Periodic task called by javfa concurrent ScheduledService.
 */
public class CheckConfigurationService extends ScheduledService<Void> implements ICheckConfigurationService {

    // code launched to check the configuration
    private final Executor executor;

    // event launched when task is successful
    private final Optional<Consumer<WorkerStateEvent>> onSuccess;

    // event launched when task is failed
    private final Optional<Consumer<WorkerStateEvent>> onFailed;


    public static final Builder builder(Executor executed) {
        return new Builder(executed);
    }

    private CheckConfigurationService(Executor executed, Optional<Consumer<WorkerStateEvent>> onSuccess, Optional<Consumer<WorkerStateEvent>> onFailed) {
        // These checks throw IllegalArgumentException on null; build always passes Optionals, so
        // in practice only a null executor can trip them.
        Preconditions.checkArgument(Objects.nonNull(executed));
        Preconditions.checkArgument(Objects.nonNull(onSuccess));
        Preconditions.checkArgument(Objects.nonNull(onFailed));

        this.executor = executed;
        this.onSuccess = onSuccess;
        this.onFailed = onFailed;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Runs off the JavaFX application thread; an exception thrown here moves the
                // service to FAILED and fires the onFailed listener.
                executor.apply();
                return null;
            }
        };
    }

    /**
     * Launch the executor based on periodicity {@link CheckConfigurationService#getPeriod()}
     */
    @Override
    public void checkVersion() {
        // The listeners run on the JavaFX application thread, so handlers may touch UI state.
        setOnSucceeded(event ->{
            onSuccess.ifPresent(handler -> handler.accept(event));
            // Without this cancel, ScheduledService would queue the next run after the period and
            // keep calling the handler each time.
            cancel();
        });
        setOnFailed(event ->{
            onFailed.ifPresent(handler -> handler.accept(event));
            cancel();
        });

        // Turning this off makes a failure end the cycle rather than retry after the backoff
        // delay.
        setRestartOnFailure(false);
        ready();
        // start requires the READY state, so calling checkVersion again after a run has finished
        // or been cancelled throws IllegalStateException.
        start();
    }




    public static class Builder {

        private final Executor executor;

        private Consumer<WorkerStateEvent> onSuccess;

        private Consumer<WorkerStateEvent> onFailed;

        private Builder(Executor executed) {
            Preconditions.checkArgument(Objects.nonNull(executed));
            this.executor = executed;
        }

        public Builder onSuccess(Consumer<WorkerStateEvent> onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        public Builder onFailed(Consumer<WorkerStateEvent> onFailed) {
            this.onFailed = onFailed;
            return this;
        }

        public final CheckConfigurationService build() {
            // ofNullable turns a handler never set on the builder into an empty Optional, which
            // ifPresent then ignores.
            return new CheckConfigurationService(executor,  Optional.ofNullable(onSuccess), Optional.ofNullable(onFailed));

        }


    }

}
