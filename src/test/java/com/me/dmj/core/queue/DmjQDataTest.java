/*
 * Checks that queue task types and task model classes are registered in both directions, from byte
 * to object and from object to byte. A second registration for a byte or an object already known
 * is refused with UnsupportedOperationException, and the first mapping is left as it was.
 * Unregistered objects map to -1 and unregistered bytes map to null.
 */
package com.me.dmj.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.me.dmj.core.queue.model.DmjQTaskModelTypes;
import com.me.dmj.core.queue.model.DmjQTaskType;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.dmj.test.DmjStart;

import org.junit.BeforeClass;
import org.junit.Test;

public class DmjQDataTest {

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    static final class Type implements DmjQTaskType {
        /**
         * Not final, so the test can change the byte after the type is registered.
         */
        byte code;

        Type(int code) {
            this.code = (byte) code;
        }

        public byte getQTaskType() {
            return code;
        }

        public String getQueueName() {
            return "dmjQDataTest";
        }
    }

    static class Model extends DmjQueueTaskModel {
        Model() {
            super(null);
        }
    }

    static class OtherModel extends Model {
    }

    @Test
    public void typesRegisterBothWaysOnceOnly() {
        DmjQData qData = DmjQData.getInstance();
        Type type = new Type(111);
        Type sameByte = new Type(111);
        qData.registerQTaskTypes(type);
        assertSame(type, DmjQTaskType.get((byte) 111));
        assertEquals(111, qData.getByteForQTaskType(type));
        assertThrows(UnsupportedOperationException.class, () -> qData.registerQTaskTypes(sameByte));
        // With its byte changed to 112, the registered object is refused again. Afterwards nothing
        // is stored for 112, and 111 still maps to the original type.
        type.code = 112;
        assertThrows(UnsupportedOperationException.class, () -> qData.registerQTaskTypes(type));
        // sameByte was refused earlier, so no byte is recorded for it.
        assertEquals(-1, qData.getByteForQTaskType(sameByte));
        assertEquals(null, qData.getDmjQTaskTypeForByte((byte) 112));
        assertSame(type, DmjQTaskType.get((byte) 111));

        byte idp = DmjQTaskModelTypes.IDP.getType();
        qData.registerQTaskModelTypes(DmjQTaskModelTypes.IDP, Model.class);
        assertSame(Model.class, DmjQueueTaskModel.getImpl(idp));
        assertEquals(idp, qData.getByteForQTaskModelClass(Model.class));
        assertThrows(UnsupportedOperationException.class,
                () -> qData.registerQTaskModelTypes(DmjQTaskModelTypes.IDP, OtherModel.class));
        // The refused subclass gets no byte, and IDP still maps to Model.
        assertEquals(-1, qData.getByteForQTaskModelClass(OtherModel.class));
        assertSame(Model.class, DmjQueueTaskModel.getImpl(idp));
    }
}
