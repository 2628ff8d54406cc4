/*
 * Fisheye lens for the photo filters (FisheyeScript). The RenderScript twin of the GL fisheye
 * shaders: a round lens centred on the image, radius half the shorter side. Inside it the image is
 * resampled along the same arc as FishEyeFilter, near the rim it fades into the background colour,
 * past the rim it is the background colour (transparent with noBackground).
 *
 * Slots used by FisheyeScript: global 2 = source (centre) allocation, global 3 = mask
 * allocation, invoke 0 = setParameters, forEach 0 = root (no input; output U8_4).
 */
#pragma version(1)
#pragma rs java_package_name(photoeditor.fishlens)

// Exported globals, numbered in declaration order: 0 width, 1 height (of the source, set by
// setParameters), 2 source, 3 mask.
int32_t width;
int32_t height;
rs_allocation source;
rs_allocation mask;

static const float3 GREY_UNIT = {0.299f, 0.587f, 0.114f};
static const float4 WHITE = {1.f, 1.f, 1.f, 1.f};
static const float4 BLACK = {0.f, 0.f, 0.f, 1.f};
// FishEyeBackgroundFilter's three colours and thresholds.
static const float4 MILK = {0.957f, 1.f, 0.506f, 1.f};
static const float4 RED = {0.72f, 0.11f, 0.11f, 1.f};
static const float4 DARK = {0.f, 0.3f, 0.25f, 1.f};
// SketchFisheyeFilter tiles 1/12 of the image per stroke cell; aspect (width / 2448) scales this
// pitch, given in pixels of a 2448-wide photo.
static const float REFERENCE_PITCH = 2448.f / 12.f;

static int mode;
static float4 background;
static bool notDeform;
static float arcSign;
static float arcRadius;
static float2 arcCentre;
static float strokePitch;

/**
 * Invoke 0. The argument layout is FisheyeScript.setParameters' FieldPacker: five floats, an int,
 * a bool (1 byte + 3 padding) and a float, 32 bytes. The source must be bound first.
 */
void setParameters(float zoomFactor, float color_r, float color_g, float color_b, float opacity,
        int filterType, bool noBackground, float aspect) {
    width = rsAllocationGetDimX(source);
    height = rsAllocationGetDimY(source);
    mode = filterType;
    background = noBackground ? (float4) {0.f, 0.f, 0.f, 0.f}
            : (float4) {color_r, color_g, color_b, opacity};
    strokePitch = REFERENCE_PITCH * aspect;

    // The arc through (0,0) and (1,1) in (t, mapped t) space, as the shaders compute it.
    notDeform = fabs(zoomFactor) < 0.07f;
    if (!notDeform) {
        bool extens = zoomFactor > 0.f;
        float tPar = fabs(0.25f * zoomFactor);
        float shift = 0.7071067811865475f * (0.25f / tPar - 0.5f * tPar);
        arcSign = extens ? -1.f : 1.f;
        arcRadius = 0.25f / tPar + 0.5f * tPar;
        arcCentre = extens ? (float2) {0.5f - shift, 0.5f + shift} : (float2) {0.5f + shift, 0.5f - shift};
    }
}

static float4 texel(rs_allocation a, int x, int y) {
    return rsUnpackColor8888(rsGetElementAt_uchar4(a, x, y));
}

/** Bilinear sample at p in pixels (pixel centres at i + 0.5), clamped to the edges. */
static float4 sampleAt(rs_allocation a, float2 p) {
    int maxX = rsAllocationGetDimX(a) - 1;
    int maxY = rsAllocationGetDimY(a) - 1;
    float2 q = p - 0.5f;
    float2 cell = floor(q);
    float2 k = q - cell;
    int x0 = clamp((int) cell.x, 0, maxX);
    int x1 = clamp((int) cell.x + 1, 0, maxX);
    int y0 = clamp((int) cell.y, 0, maxY);
    int y1 = clamp((int) cell.y + 1, 0, maxY);
    float4 top = mix(texel(a, x0, y0), texel(a, x1, y0), k.x);
    float4 bottom = mix(texel(a, x0, y1), texel(a, x1, y1), k.x);
    return mix(top, bottom, k.y);
}

/** SketchFisheyeFilter: grey bands pick a stroke tile of the mask (a 2x2 atlas) or black/white. */
static float4 sketch(float4 colour, float grey, float2 p) {
    if (grey < 0.03f) {
        return BLACK;
    }
    if (grey >= 0.63f) {
        return WHITE;
    }
    float2 tile = grey < 0.12f ? (float2) {0.5f, 0.5f}
            : grey < 0.3f ? (float2) {0.f, 0.5f}
            : grey < 0.5f ? (float2) {0.5f, 0.f} : (float2) {0.f, 0.f};
    float2 pitch = {strokePitch, strokePitch};
    float2 inTile = fmod(p, pitch) / pitch * 0.5f;
    float2 maskSize = {(float) rsAllocationGetDimX(mask), (float) rsAllocationGetDimY(mask)};
    float strokeGrey = dot(sampleAt(mask, (tile + inTile) * maskSize).rgb, GREY_UNIT);
    colour.rgb += strokeGrey - grey;
    return colour;
}

void root(uchar4 *v_out, uint32_t x, uint32_t y) {
    float2 centre = {width * 0.5f, height * 0.5f};
    float lensRadius = min((float) width, (float) height) * 0.5f;
    float2 dr = (float2) {x + 0.5f, y + 0.5f} - centre;
    float d = length(dr);
    float t = d / lensRadius;
    if (t > 0.98f) {
        *v_out = rsPackColorTo8888(background);
        return;
    }
    float mapped = notDeform ? t
            : arcCentre.y + arcSign * sqrt(arcRadius * arcRadius - (t - arcCentre.x) * (t - arcCentre.x));
    float2 p = d > 0.f ? centre + dr * (mapped / t) : centre;
    float4 colour = sampleAt(source, p);
    float grey = dot(colour.rgb, GREY_UNIT);

    float4 result;
    if (mode == 2 || mode == 3) {
        result = (float4) {grey, grey, grey, colour.a};
    } else if (mode == 4) {
        result = sketch(colour, grey, p);
    } else if (mode == 5) {
        result = grey < 0.2f ? DARK : (grey < 0.35f ? RED : MILK);
    } else {
        result = colour;
    }

    if (t > 0.93f) {
        float fog = (0.98f - t) * 20.f;
        fog = sqrt(1.f - (1.f - fog) * (1.f - fog));
        result = mix(background, result, fog);
    }
    *v_out = rsPackColorTo8888(clamp(result, 0.f, 1.f));
}
