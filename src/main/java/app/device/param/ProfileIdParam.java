/*
 * Holds a two-byte region profile setting, a RegionProfile code followed by an index, wrapped in
 * ProfileValue, whose encode method produces the bytes getData writes.
 */
package app.device.param;

import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.RegionProfile;
import protocol.ConfigMemory;

public class ProfileIdParam extends Setting {

    private ProfileValue profile;


    public ProfileIdParam(ConfigMemory memory) {
        super(memory, ConfigAddress.PROFILE_ID);
    }

    @Override
    void parseData(byte[] data) {
        // data[1] is passed as a signed byte, so 0xC8 arrives as -56 and ProfileValue turns it
        // into index 0.
        this.profile = new ProfileValue(RegionProfile.getProfileId(data[0]), data[1]);
    }

    @Override
    byte[] getData() {
        return profile.encode();
    }

    public ProfileIdParam(ConfigMemory memory, RegionProfile profile, int index) throws ErrorParameterException {
        super(memory, ConfigAddress.PROFILE_ID);
        // Out-of-range indexes are rejected here, whereas ProfileValue quietly stores 0 for them.
        if (index > 70 || index < 0)
            throw new ErrorParameterException("" + index);
        else
            this.profile = new ProfileValue(profile, index);
    }

    @Override
    byte getDataLength() {
        return 2;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }

    public static class ProfileValue {
        private RegionProfile profileType;
        private int profileIndex;

        ProfileValue(RegionProfile profile, int index) {
            this.profileType = profile;
            // Any index outside 0 to 70 becomes 0, which keeps the encoded index byte within that
            // range.
            if (index > 70 || index < 0)
                this.profileIndex = 0;
            else
                this.profileIndex = index;
        }

        public byte[] encode() {
            return new byte[]{
                    profileType.getValue(),
                    (byte) profileIndex
            };
        }
    }
}
