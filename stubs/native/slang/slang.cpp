// Stand-in for the Slang compiler library (libslang.so): the sp… functions Graphite calls, over glslang's HLSL front end.
#include <glslang/Public/ResourceLimits.h>
#include <glslang/Public/ShaderLang.h>
#include <glslang/SPIRV/GlslangToSpv.h>

#include <algorithm>
#include <cstdint>
#include <cstdio>
#include <fstream>
#include <functional>
#include <map>
#include <sstream>
#include <string>
#include <vector>

namespace {

const int SLANG_FAIL = int(0x80004005);

struct Session {};

struct Unit {
    std::string name;
    std::vector<std::string> paths, sources;
};

struct EntryPoint {
    int unit;
    std::string name;
    int stage;
    std::vector<uint32_t> code;
};

struct Param {
    std::string name;
    int binding, set, category;
    int64_t size;
};

struct Request {
    std::vector<std::string> searchPaths;
    std::vector<Unit> units;
    std::vector<EntryPoint> entryPoints;
    std::vector<Param> params;
    std::string diagnostics;
};

class Includer : public glslang::TShader::Includer {
public:
    explicit Includer(const std::vector<std::string>& searchPaths) : searchPaths(searchPaths) {}

    IncludeResult* includeLocal(const char* header, const char* includer, size_t) override {
        std::string from = includer;
        size_t slash = from.rfind('/');
        return slash == std::string::npos ? includeSystem(header, includer, 0) : find(header, from.substr(0, slash));
    }

    IncludeResult* includeSystem(const char* header, const char*, size_t) override {
        for (const std::string& dir : searchPaths) {
            if (IncludeResult* result = find(header, dir)) return result;
        }
        return nullptr;
    }

    void releaseInclude(IncludeResult* result) override {
        if (result) delete static_cast<std::string*>(result->userData);
        delete result;
    }

private:
    const std::vector<std::string>& searchPaths;

    IncludeResult* find(const char* header, const std::string& dir) {
        std::string path = dir + "/" + header;
        std::ifstream file(path, std::ios::binary);
        if (!file) return nullptr;
        std::ostringstream text;
        text << file.rdbuf();
        auto* data = new std::string(text.str());
        return new IncludeResult(path, data->data(), data->size(), data);
    }
};

// Adds the descriptor, push-constant and specialization-constant variables of one SPIR-V module to the request.
void reflect(Request& request, const std::vector<uint32_t>& code) {
    std::map<uint32_t, std::string> names;
    std::map<uint32_t, std::map<uint32_t, uint32_t>> decorations;
    std::map<std::pair<uint32_t, uint32_t>, std::map<uint32_t, uint32_t>> memberDecorations;
    std::map<uint32_t, const uint32_t*> types;
    std::map<uint32_t, uint32_t> constants;
    std::vector<const uint32_t*> variables;
    for (size_t i = 5; i < code.size() && code[i] >> 16; i += code[i] >> 16) {
        const uint32_t* w = &code[i];
        uint32_t op = w[0] & 0xffff, count = w[0] >> 16;
        if (op == 5) names[w[1]] = reinterpret_cast<const char*>(&w[2]);
        else if (op == 71) decorations[w[1]][w[2]] = count > 3 ? w[3] : 1;
        else if (op == 72) memberDecorations[{w[1], w[2]}][w[3]] = count > 4 ? w[4] : 1;
        else if (op == 43) constants[w[2]] = w[3];
        else if (op == 48 || op == 49 || op == 50 || op == 59) variables.push_back(w);
        else if (op >= 19 && op <= 32) types[w[1]] = w;
    }
    std::function<int64_t(uint32_t)> size = [&](uint32_t id) -> int64_t {
        const uint32_t* t = types[id];
        if (!t) return -1;
        switch (t[0] & 0xffff) {
        case 21: case 22: return t[2] / 8;
        case 23: case 24: { int64_t s = size(t[2]); return s < 0 ? -1 : s * t[3]; }
        case 28: {
            std::map<uint32_t, uint32_t>& d = decorations[id];
            int64_t s = d.count(6) ? d[6] : size(t[2]);
            return s < 0 ? -1 : s * constants[t[3]];
        }
        case 30: {
            int64_t total = 0;
            for (uint32_t m = 0; m + 2 < (t[0] >> 16); m++) {
                std::map<uint32_t, uint32_t>& d = memberDecorations[{id, m}];
                const uint32_t* mt = types[t[m + 2]];
                int64_t s = size(t[m + 2]);
                if (d.count(7) && mt && (mt[0] & 0xffff) == 24) s = int64_t(d[7]) * (d.count(4) ? types[mt[2]][3] : mt[3]);
                if (s < 0 || !d.count(35)) return -1;
                total = std::max(total, d[35] + s);
            }
            return total;
        }
        default: return -1;
        }
    };
    for (const uint32_t* w : variables) {
        uint32_t id = w[2];
        std::map<uint32_t, uint32_t>& d = decorations[id];
        Param param;
        if ((w[0] & 0xffff) != 59) {
            if (!d.count(1)) continue;
            param = {names[id], int(d[1]), -1, 10, size(w[1])};
        } else {
            uint32_t storage = w[3], pointee = types[w[1]][3];
            // Slang's parameter categories: 8 uniform, 9 descriptor table slot, 10 specialization constant, 11 push constant buffer
            int category = storage == 9 ? 11 : storage == 2 ? 8 : storage == 0 || storage == 12 ? 9 : 0;
            if (!category) continue;
            param = {names[id].empty() ? names[pointee] : names[id], d.count(33) ? int(d[33]) : -1,
                     d.count(34) ? int(d[34]) : -1, category, category == 9 ? -1 : size(pointee)};
        }
        auto same = std::find_if(request.params.begin(), request.params.end(), [&](const Param& p) {
            return p.name == param.name && p.category == param.category;
        });
        if (same == request.params.end()) request.params.push_back(param);
        else same->size = std::max(same->size, param.size);
    }
}

} // namespace

extern "C" {

Session* spCreateSession(const char*) {
    glslang::InitializeProcess();
    return new Session();
}

void spDestroySession(Session* session) {
    delete session;
    glslang::FinalizeProcess();
}

Request* spCreateCompileRequest(Session*) { return new Request(); }

void spDestroyCompileRequest(Request* request) { delete request; }

void spSetCodeGenTarget(Request*, int) {}

int spFindProfile(Session*, const char* name) {
    int major = 0, minor = 0;
    return sscanf(name, "sm_%d_%d", &major, &minor) == 2 ? major * 10 + minor : 0;
}

void spSetTargetProfile(Request*, int, int) {}

void spAddSearchPath(Request* request, const char* path) { request->searchPaths.push_back(path); }

int spAddTranslationUnit(Request* request, int, const char* moduleName) {
    request->units.push_back({moduleName, {}, {}});
    return int(request->units.size()) - 1;
}

void spAddTranslationUnitSourceString(Request* request, int unit, const char* path, const char* source) {
    request->units[unit].paths.push_back(path ? path : request->units[unit].name);
    request->units[unit].sources.push_back(source);
}

int spAddEntryPoint(Request* request, int unit, const char* name, int stage) {
    request->entryPoints.push_back({unit, name, stage, {}});
    return int(request->entryPoints.size()) - 1;
}

int spCompile(Request* request) {
    request->diagnostics.clear();
    request->params.clear();
    bool ok = true;
    for (EntryPoint& entryPoint : request->entryPoints) {
        const Unit& unit = request->units[entryPoint.unit];
        std::vector<const char*> texts, names;
        std::vector<int> lengths;
        for (size_t i = 0; i < unit.sources.size(); i++) {
            texts.push_back(unit.sources[i].c_str());
            lengths.push_back(int(unit.sources[i].size()));
            names.push_back(unit.paths[i].c_str());
        }
        EShLanguage stage = EShLanguage(entryPoint.stage - 1);
        EShMessages messages = EShMessages(EShMsgSpvRules | EShMsgVulkanRules | EShMsgReadHlsl);
        glslang::TShader shader(stage);
        shader.setStringsWithLengthsAndNames(texts.data(), lengths.data(), names.data(), int(texts.size()));
        shader.setEntryPoint(entryPoint.name.c_str());
        shader.setEnvInput(glslang::EShSourceHlsl, stage, glslang::EShClientVulkan, 100);
        shader.setEnvClient(glslang::EShClientVulkan, glslang::EShTargetVulkan_1_3);
        shader.setEnvTarget(glslang::EShTargetSpv, glslang::EShTargetSpv_1_5);
        shader.setAutoMapBindings(true);
        shader.setAutoMapLocations(true);
        shader.setTextureSamplerTransformMode(EShTexSampTransUpgradeTextureRemoveSampler);
        Includer includer(request->searchPaths);
        glslang::TProgram program;
        bool done = shader.parse(GetDefaultResources(), 100, false, messages, includer);
        if (done) {
            program.addShader(&shader);
            done = program.link(messages) && program.mapIO();
        }
        request->diagnostics += shader.getInfoLog();
        request->diagnostics += program.getInfoLog();
        if (!done) {
            ok = false;
            continue;
        }
        spv::SpvBuildLogger logger;
        glslang::GlslangToSpv(*program.getIntermediate(stage), entryPoint.code, &logger);
        request->diagnostics += logger.getAllMessages();
        reflect(*request, entryPoint.code);
    }
    return ok ? 0 : SLANG_FAIL;
}

const char* spGetDiagnosticOutput(Request* request) { return request->diagnostics.c_str(); }

const void* spGetEntryPointCode(Request* request, int index, size_t* outSize) {
    const std::vector<uint32_t>& code = request->entryPoints[index].code;
    *outSize = code.size() * sizeof(uint32_t);
    return code.empty() ? nullptr : code.data();
}

void* spGetReflection(Request* request) { return request; }

int spReflection_GetParameterCount(Request* request) { return int(request->params.size()); }

Param* spReflection_GetParameterByIndex(Request* request, int index) { return &request->params[index]; }

const char* spReflectionVariable_GetName(Param* param) { return param->name.c_str(); }

int spReflectionVariable_GetBindingIndex(Param* param) { return param->binding; }

int spReflectionVariable_GetBindingSpace(Param* param) { return param->set; }

int spReflectionVariable_GetCategory(Param* param) { return param->category; }

int64_t spReflectionVariable_GetSize(Param* param) { return param->size; }

int spReflection_getEntryPointCount(Request* request) { return int(request->entryPoints.size()); }

EntryPoint* spReflection_getEntryPointByIndex(Request* request, int index) { return &request->entryPoints[index]; }

const char* spReflectionEntryPoint_getName(EntryPoint* entryPoint) { return entryPoint->name.c_str(); }

}
