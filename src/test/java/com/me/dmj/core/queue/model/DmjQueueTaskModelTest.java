/*
 * Round-trips queue task models through their byte form. A base model comes back with its payload
 * bytes, its registered task type and that type's queue name. A subclass registered for a model
 * type comes back as the subclass, with its own serialized field. In both cases the bytes are
 * written and read with the base class as the type.
 */
package com.me.dmj.core.queue.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.test.DmjStart;

import org.junit.BeforeClass;
import org.junit.Test;

public class DmjQueueTaskModelTest {

    public enum Task implements DmjQTaskType {
        SYNC;

        public byte getQTaskType() {
            // The byte SYNC is registered under in start, which lets getTaskType return SYNC after
            // a round trip.
            return 121;
        }

        public String getQueueName() {
            return "dmjQueueTaskModelTest";
        }
    }

    static class IdpModel extends DmjQueueTaskModel {
        @ByteSerial(id = 4)
        private String idp;

        private IdpModel() {
            super(null);
        }

        IdpModel(DmjQueueTaskModel.Builder builder, String idp) {
            super(builder);
            this.idp = idp;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
        DmjQData.getInstance().registerQTaskTypes(Task.SYNC);
    }

    @Test
    public void modelComesBackWithItsBytesTaskAndQueue() throws Exception {
        DmjQueueTaskModel model = DmjQueueTaskModel.newBuilder().setqData(new byte[] {7, 8, 9})
                .setTaskType(Task.SYNC).build();
        byte[] bytes = model.byteObj(DmjQueueTaskModel.class).getBytes();
        DmjQueueTaskModel back = ByteAble.deByteObj(bytes, DmjQueueTaskModel.class);
        assertSame(DmjQueueTaskModel.class, back.getClass());
        assertArrayEquals(new byte[] {7, 8, 9}, back.getqData());
        assertSame(Task.SYNC, back.getTaskType());
        assertEquals("dmjQueueTaskModelTest", back.getQueueName());
    }

    @Test
    public void registeredSubclassComesBackAsItselfWithItsField() throws Exception {
        // Registering IdpModel under the IDP model type is what makes a read as the base class
        // return an IdpModel.
        DmjQData.getInstance().registerQTaskModelTypes(DmjQTaskModelTypes.IDP, IdpModel.class);
        IdpModel model = new IdpModel(DmjQueueTaskModel.newBuilder().setqData(new byte[] {4, 5})
                .setTaskType(Task.SYNC), "idp-1");
        // Written with the base class as the type, so the subclass is recovered from what the
        // bytes hold, not from the class passed in.
        byte[] bytes = model.byteObj(DmjQueueTaskModel.class).getBytes();
        DmjQueueTaskModel back = ByteAble.deByteObj(bytes, DmjQueueTaskModel.class);
        assertSame(IdpModel.class, back.getClass());
        assertEquals("idp-1", ((IdpModel) back).idp);
        assertArrayEquals(new byte[] {4, 5}, back.getqData());
        assertSame(Task.SYNC, back.getTaskType());
    }
}
