/*
 * Edge sketch for the photo filters (CartoonScript): dark lines on white where the grey value of
 * the input changes (Sobel). Pixels past the lens rim, which the fisheye pass left in the
 * background colour, stay that colour. With useTransparent the fisheye pass left them transparent:
 * only those become background (transparent), so black inside the lens stays a sketched pixel.
 *
 * Slots used by CartoonScript: global 0 = input allocation, invoke 0 = setParameters,
 * forEach 0 = root (no input; output U8_4).
 */
#pragma version(1)
#pragma rs java_package_name(photoeditor.fishlens)

// Exported global 0.
rs_allocation input;

static const float3 GREY_UNIT = {0.299f, 0.587f, 0.114f};

static uchar4 background;
static uchar4 rimColour;
static bool transparentBackground;

/**
 * Invoke 0. The argument layout is CartoonScript.setParameters' FieldPacker: four floats and a
 * bool (1 byte + 3 padding), 20 bytes.
 */
void setParameters(float red, float green, float blue, float opacity, bool useTransparent) {
    rimColour = rsPackColorTo8888(red, green, blue, opacity);
    background = useTransparent ? (uchar4) {0, 0, 0, 0} : rimColour;
    transparentBackground = useTransparent;
}

static float greyAt(int x, int y, int maxX, int maxY) {
    uchar4 c = rsGetElementAt_uchar4(input, clamp(x, 0, maxX), clamp(y, 0, maxY));
    return dot(rsUnpackColor8888(c).rgb, GREY_UNIT);
}

void root(uchar4 *v_out, uint32_t x, uint32_t y) {
    uchar4 pixel = rsGetElementAt_uchar4(input, x, y);
    if (pixel.a == 0 || (!transparentBackground && pixel.r == rimColour.r && pixel.g == rimColour.g
            && pixel.b == rimColour.b && pixel.a == rimColour.a)) {
        *v_out = background;
        return;
    }
    int maxX = rsAllocationGetDimX(input) - 1;
    int maxY = rsAllocationGetDimY(input) - 1;
    int px = x;
    int py = y;
    float tl = greyAt(px - 1, py - 1, maxX, maxY);
    float tc = greyAt(px, py - 1, maxX, maxY);
    float tr = greyAt(px + 1, py - 1, maxX, maxY);
    float ml = greyAt(px - 1, py, maxX, maxY);
    float mr = greyAt(px + 1, py, maxX, maxY);
    float bl = greyAt(px - 1, py + 1, maxX, maxY);
    float bc = greyAt(px, py + 1, maxX, maxY);
    float br = greyAt(px + 1, py + 1, maxX, maxY);
    float gx = (tr + 2.f * mr + br) - (tl + 2.f * ml + bl);
    float gy = (bl + 2.f * bc + br) - (tl + 2.f * tc + tr);
    float edge = clamp((sqrt(gx * gx + gy * gy) - 0.15f) * 2.5f, 0.f, 1.f);
    // White paper with dark lines; the input's alpha is kept (premultiplied, as in the bitmap).
    float alpha = pixel.a / 255.f;
    float paper = (1.f - edge) * alpha;
    *v_out = rsPackColorTo8888(paper, paper, paper, alpha);
}
