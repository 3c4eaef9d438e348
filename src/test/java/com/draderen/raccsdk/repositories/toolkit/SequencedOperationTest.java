/*
 * Checks that cancelling a SequencedOperation stays in force after a step that was already running
 * reports completion. The test keeps the step's completion callback and calls it only after
 * cancel().
 */
package com.draderen.raccsdk.repositories.toolkit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SequencedOperationTest {

    @Test
    public void unPasoQueAcabaTrasCancelarNoDeshaceLaCancelacion() {
        // A one-element array lets the anonymous step pass its callback out to the test method.
        final SequencedOperation.SequencerStepCompleted[] acabado = new SequencedOperation.SequencerStepCompleted[1];
        SequencedOperation operacion = new SequencedOperation();
        operacion.enqueueStep(new SequencedOperation.SequencerStep() {
            @Override
            public void doStep(Object anterior, SequencedOperation.SequencerStepCompleted completado) {
                acabado[0] = completado;
            }

            @Override
            public void cancel() {
            }
        });
        // start() must run the first step before returning, or acabado[0] would still be null when
        // it is used after cancel().
        operacion.start();
        operacion.cancel();

        acabado[0].goToNextStepWithResult(null);
        assertTrue(operacion.isCancelled());
        acabado[0].finish();
        assertTrue(operacion.isCancelled());
    }
}
