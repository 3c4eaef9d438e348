/*
 * Runs a queue of asynchronous steps one after another, each step getting the result its
 * predecessor reported. A step signals completion through the callback it is handed, either moving
 * the sequence on to the next queued step or ending it at once. The operation moves from READY to
 * EXECUTING on start, and ends FINISHED or CANCELLED; the state and queue are shared by the
 * callbacks without any locking.
 */
package com.draderen.raccsdk.repositories.toolkit;

import java.util.ArrayList;

public class SequencedOperation {
	
	public interface SequencerStepCompleted {
		public void goToNextStepWithResult(Object obj);
		public void finish();
	}
	
	public interface SequencerStep {
		public void doStep(Object obj, SequencerStepCompleted completedTask);
		public void cancel();
	}
	
	private enum OperationState {
		READY (0), 
		CANCELLED (1), 
		EXECUTING (2), 
		FINISHED (3);
		
		private int code;
		
		private OperationState(int c) {
			code = c;
		}
    }
		
	private OperationState state;
	private SequencerStep currentStep;
	private ArrayList<SequencerStep> pendingSteps;
	
	public SequencedOperation() {
		state = OperationState.READY;
		currentStep = null;
		pendingSteps = new ArrayList<SequencerStep>();
	}
	
	/**
	 * Only a READY operation starts, so calling start twice or after cancel does nothing; the
	 * first step receives null as its input.
	 */
	public void start() {
		if (state == OperationState.READY) {
			state = OperationState.EXECUTING;
			runStep(null);
		}
	}
	
	/**
	 * The queue is cleared only when a step is running, but the CANCELLED state alone already
	 * stops runStep from starting any further step.
	 */
	public void cancel() {
		state = OperationState.CANCELLED;
		if (currentStep != null) {
			currentStep.cancel();
			currentStep = null;
			pendingSteps.clear();
		}
	}
	
	//Estado Operacion
	public boolean isCancelled() {
		return state == OperationState.CANCELLED;
	}
	
	public boolean isExecuting() {
		return state == OperationState.EXECUTING;
	}
	
	public boolean isFinished() {
		return state == OperationState.FINISHED;
	}
	
	public boolean isReady() {
		return state == OperationState.READY;
	}
	
	// Encolar STEP
	public void enqueueStep(SequencerStep step) {
		pendingSteps.add(step);
	}
	
	public void enqueueStepAtIndex(SequencerStep step, int i) {
		pendingSteps.add(i, step);
	}
	
	// Desencolar (Sacar) STEP
	private SequencerStep dequeueStep() {
		SequencerStep r = pendingSteps.get(0);
		pendingSteps.remove(0); //Elimina el elemento de la cola
		return r;
	}
	
	/**
	 * When the queue is empty the operation becomes FINISHED; if a step completes synchronously
	 * inside doStep, this method recurses, so the stack grows by one level for each such step.
	 */
	private void runStep(Object lastStepResult) {
		if (pendingSteps.isEmpty() && state != OperationState.CANCELLED) {
			currentStep = null;
			state = OperationState.FINISHED;
		} else if (state != OperationState.CANCELLED) {
			currentStep = dequeueStep();
			// Steps enqueued while earlier ones run are still picked up, since the queue is read
			// again on every completion.
			currentStep.doStep(lastStepResult, new SequencerStepCompleted() {

				@Override
				public void goToNextStepWithResult(Object obj) {
					runStep(obj);
				}

				@Override
				public void finish() {
					// Ending early drops any remaining steps; a cancelled operation stays
					// CANCELLED rather than turning FINISHED.
					pendingSteps.clear();
					if (state != OperationState.CANCELLED) {
						state = OperationState.FINISHED;
					}
					currentStep = null;
				}
				
			});
		}
	}
}
