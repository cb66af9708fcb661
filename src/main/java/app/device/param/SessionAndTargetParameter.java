/*
 * Holds the session and target setting stored as one byte at the SESSION_AND_TARGET address. The
 * low three bits carry the session and bits 3 and 4 carry the target. The nested SessionTarget
 * decodes that byte and encodes it back. The validating constructor rejects pairs that mix session
 * SL with targets A, B or A_B, or sessions S0 to S3 with the deSL, SL or SL_deSL targets, in line
 * with how decoding picks the target family from the session.
 */
package app.device.param;

import com.dradador.parameters.Session;
import com.dradador.parameters.Target;
import com.util.exceptions.ErrorParameterException;
import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class SessionAndTargetParameter extends Setting {
    private SessionTarget sessionTarget;

    public SessionAndTargetParameter(ConfigMemory memory) {
        super(memory, ConfigAddress.SESSION_AND_TARGET);
    }

    @Override
    void parseData(byte[] data) {
        this.sessionTarget = new SessionTarget(data[0]);
    }

    @Override
    byte[] getData() {
        return this.sessionTarget.encode();
    }

    public SessionTarget getSessionTarget() {
        return sessionTarget;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {
    }

    public SessionAndTargetParameter(ConfigMemory memory, Session session, Target target) throws ErrorParameterException {
        super(memory, ConfigAddress.SESSION_AND_TARGET);

        // A rejected pair throws with the two enum names joined by a space, for example "S1 SL".
        if (session == Session.S0 || session == Session.S1 || session == Session.S2 || session == Session.S3){
            if (target == Target.deSL || target == Target.SL || target == Target.SL_deSL){
                throw new ErrorParameterException(session.name() + " " + target.name());
            }
        }
        else if (session == Session.SL){
            if (target == Target.A || target == Target.B || target == Target.A_B)
                throw new ErrorParameterException(session.name() + " " + target.name());
        }

        this.sessionTarget = new SessionTarget(session, target);
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    public static class SessionTarget {
        private Session session;
        private Target target;

        SessionTarget(Session session, Target target) {
            this.session = session;
            this.target = target;
        }

        public Session getSession() {return this.session;}
        public Target getTarget() {return this.target;}

        public byte[] encode() {
            byte sessionByte = this.session.getValue();
            // Shifts the target value into bits 3 and 4 and adds the session value below it; the
            // addition acts as a bitwise OR only while the session value fits in three bits.
            return new byte[] { (byte)((this.target.getValue() << 3) + sessionByte) };
        }

        SessionTarget(byte data) {
            // 對照Bit定義, 是否有Session不存在的情況
            if ((0 <= data && data <= 0x04) || (0x08 <= data && data <= 0x0C) || (0x10 <= data && data <= 0x14)) {
                byte sessionByte = (byte)(data & 0x07);
                switch (sessionByte) {
                    case 0x00:
                        this.session = Session.S0;
                        break;
                    case 0x01:
                        this.session = Session.S1;
                        break;
                    case 0x02: this.session = Session.S2;
                        break;
                    case 0x03: this.session = Session.S3;
                        break;
                    case 0x04:
                        this.session = Session.SL;
                    break;
                    default: this.session = Session.S0;
                        break;
                }

                // Masking with 0x18 keeps bits 3 and 4. For example, 0x0A gives session 0x02 (S2)
                // and target 0x08 >> 3 = 1 (B), while 0x14 gives session 0x04 (SL) and target 2,
                // which reads as SL_deSL.
                byte targetByte = (byte)((data & 0x18) >> 3);
                switch (targetByte)
                {
                    // The same target code maps to a different Target depending on the session
                    // already decoded, so the session has to be set before this switch runs.
                    case 0x00:
                        if (this.session == Session.SL) {
                            this.target = Target.deSL;
                        }
                        else{
                            this.target = Target.A;
                        }
                        break;
                    case 0x01:
                        if (this.session == Session.SL) {
                            this.target = Target.SL;
                        }
                        else{
                            this.target = Target.B;
                        }
                        break;
                    case 0x02:
                        if (this.session == Session.SL) {
                            this.target = Target.SL_deSL;
                        }
                        else{
                            this.target = Target.A_B;
                        }
                        break;
                    default:
                        this.target = Target.A;
                        break;
                }
            }
            else {
                // 預設值
                this.session = Session.S0;
                this.target = Target.A;
            }
        }
    }
}
