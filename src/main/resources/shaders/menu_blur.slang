// menu_blur: a 5x5 box blur of texture unit 0.
#include "fullscreen.slang"

float4 fragmentMain(VertexOutput input) : SV_Target {
    uint width;
    uint height;
    Sampler0.GetDimensions(width, height);
    float2 texel = 1.0 / float2(width, height);
    float3 sum = float3(0.0, 0.0, 0.0);
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            sum += Sampler0.Sample(Sampler0State, input.uv + float2(x, y) * texel).rgb;
        }
    }
    return float4(sum / 25.0, 1.0);
}
