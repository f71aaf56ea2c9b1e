// blit: copies texture unit 0 to the target.
#include "fullscreen.slang"

float4 fragmentMain(VertexOutput input) : SV_Target {
    return Sampler0.Sample(Sampler0State, input.uv);
}
