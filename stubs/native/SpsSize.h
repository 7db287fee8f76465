/*
 * The SPS picture-size parser shared by the renderer and direct-source stand-ins (CyberVRPlayerSDK,
 * CvrDataSource): reads the width and height, after cropping (H.264) or the conformance window
 * (H.265), from an SPS NAL unit given from its NAL header on. Included by those .c files.
 */

typedef struct {
    const unsigned char *p;
    int len, bit;
} bits;

static unsigned u(bits *b, int n)
{
    unsigned v = 0;
    while (n-- > 0) {
        int byte = b->bit >> 3;
        v = (v << 1) | (byte < b->len ? (b->p[byte] >> (7 - (b->bit & 7))) & 1 : 0);
        b->bit++;
    }
    return v;
}

static unsigned ue(bits *b)
{
    int zeros = 0;
    while (u(b, 1) == 0 && zeros < 31 && b->bit < b->len * 8) {
        zeros++;
    }
    return ((1u << zeros) - 1) + u(b, zeros);
}

static int se(bits *b)
{
    unsigned k = ue(b);
    return (k & 1) ? (int) ((k + 1) / 2) : -(int) (k / 2);
}

/* The RBSP of a NAL (after its header) without emulation-prevention bytes. */
static int rbsp(const unsigned char *nal, int len, unsigned char *out, int max)
{
    int n = 0, zeros = 0;
    for (int i = 0; i < len && n < max; i++) {
        if (zeros >= 2 && nal[i] == 3) {
            zeros = 0;
            continue;
        }
        zeros = nal[i] == 0 ? zeros + 1 : 0;
        out[n++] = nal[i];
    }
    return n;
}

static void h264_size(const unsigned char *nal, int len, int *w, int *h)
{
    unsigned char buf[512];
    bits b = {buf, rbsp(nal + 1, len - 1, buf, sizeof(buf)), 0};
    unsigned profile = u(&b, 8), chroma = 1, frame_mbs_only, cl = 0, cr = 0, ct = 0, cb = 0;
    u(&b, 16);
    ue(&b);
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
            || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
            || profile == 134 || profile == 135) {
        chroma = ue(&b);
        if (chroma == 3) {
            u(&b, 1);
        }
        ue(&b);
        ue(&b);
        u(&b, 1);
        if (u(&b, 1)) {
            for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                if (u(&b, 1)) {
                    int last = 8, next = 8;
                    for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                        next = (last + se(&b) + 256) % 256;
                        last = next == 0 ? last : next;
                    }
                }
            }
        }
    }
    ue(&b);
    unsigned poc_type = ue(&b);
    if (poc_type == 0) {
        ue(&b);
    } else if (poc_type == 1) {
        u(&b, 1);
        se(&b);
        se(&b);
        for (unsigned n = ue(&b), i = 0; i < n && i < 256; i++) {
            se(&b);
        }
    }
    ue(&b);
    u(&b, 1);
    unsigned mbs_w = ue(&b) + 1, map_h = ue(&b) + 1;
    frame_mbs_only = u(&b, 1);
    if (!frame_mbs_only) {
        u(&b, 1);
    }
    u(&b, 1);
    if (u(&b, 1)) {
        cl = ue(&b);
        cr = ue(&b);
        ct = ue(&b);
        cb = ue(&b);
    }
    int crop_x = chroma == 0 || chroma == 3 ? 1 : 2;
    int crop_y = (chroma == 1 ? 2 : 1) * (2 - frame_mbs_only);
    *w = mbs_w * 16 - crop_x * (cl + cr);
    *h = (2 - frame_mbs_only) * map_h * 16 - crop_y * (ct + cb);
}

static void h265_size(const unsigned char *nal, int len, int *w, int *h)
{
    unsigned char buf[512];
    bits b = {buf, rbsp(nal + 2, len - 2, buf, sizeof(buf)), 0};
    u(&b, 4);
    unsigned sub_layers = u(&b, 3);
    u(&b, 1);
    u(&b, 96);                      /* general profile, tier and level */
    unsigned profile_present = 0, level_present = 0;
    for (unsigned i = 0; i < sub_layers; i++) {
        profile_present |= u(&b, 1) << i;
        level_present |= u(&b, 1) << i;
    }
    if (sub_layers > 0) {
        u(&b, 2 * (8 - sub_layers));
    }
    for (unsigned i = 0; i < sub_layers; i++) {
        if (profile_present & (1u << i)) {
            u(&b, 88);
        }
        if (level_present & (1u << i)) {
            u(&b, 8);
        }
    }
    ue(&b);
    unsigned chroma = ue(&b);
    if (chroma == 3) {
        u(&b, 1);
    }
    int width = ue(&b), height = ue(&b);
    if (u(&b, 1)) {
        int sub_w = chroma == 1 || chroma == 2 ? 2 : 1, sub_h = chroma == 1 ? 2 : 1;
        int l = ue(&b), r = ue(&b), t = ue(&b), bt = ue(&b);
        width -= sub_w * (l + r);
        height -= sub_h * (t + bt);
    }
    *w = width;
    *h = height;
}
