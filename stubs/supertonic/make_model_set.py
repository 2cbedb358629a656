"""Stand-in for the Supertonic-2 ONNX model set, which is hosted online and weighs hundreds of MB.

Writes a small working set into the folder given as the first argument: the four ONNX graphs with
the inputs and outputs that SupertonicTtsPlugin feeds and reads, each computing its output from its
inputs (the duration from the text mask, the waveform from the latent), the unicode indexer and the
four voice styles. Needs Debian's python3-onnx and python3-numpy.
"""
import json
import os
import sys

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

root = sys.argv[1]
os.makedirs(os.path.join(root, "onnx"), exist_ok=True)
os.makedirs(os.path.join(root, "voice_styles"), exist_ok=True)
FLOAT, INT64 = TensorProto.FLOAT, TensorProto.INT64


def const(name, values, dtype=np.float32):
    return numpy_helper.from_array(np.array(values, dtype=dtype), name)


def graph(name, inputs, outputs, nodes, initializers):
    model = helper.make_model(
        helper.make_graph(nodes, name, [helper.make_tensor_value_info(*i) for i in inputs],
                          [helper.make_tensor_value_info(*o) for o in outputs], initializers),
        opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 7
    save(model, os.path.join(root, "onnx", name + ".onnx"))


text_ids = ("text_ids", INT64, [1, "T"])
text_mask = ("text_mask", FLOAT, [1, 1, "T"])
style_ttl = ("style_ttl", FLOAT, [1, 50, 256])

# 80 ms of speech for each character the mask lets through.
graph("duration_predictor", [text_ids, ("style_dp", FLOAT, [1, 8, 16]), text_mask], [("duration", FLOAT, [1])], [
    helper.make_node("ReduceSum", ["text_mask"], ["characters"], keepdims=0),
    helper.make_node("Mul", ["characters", "seconds_per_character"], ["seconds"]),
    helper.make_node("Reshape", ["seconds", "one"], ["duration"]),
], [const("seconds_per_character", 0.08), const("one", [1], np.int64)])

# Each character's id, masked, on all 256 channels.
graph("text_encoder", [text_ids, style_ttl, text_mask], [("text_emb", FLOAT, [1, 256, "T"])], [
    helper.make_node("Cast", ["text_ids"], ["ids"], to=FLOAT),
    helper.make_node("Unsqueeze", ["ids", "axis_one"], ["ids_row"]),
    helper.make_node("Mul", ["ids_row", "text_mask"], ["masked"]),
    helper.make_node("Mul", ["masked", "channels"], ["text_emb"]),
], [const("axis_one", [1], np.int64), const(
    "channels", np.full((1, 256, 1), 0.01))])

# Each step keeps nine tenths of the masked latent.
graph("vector_estimator", [("noisy_latent", FLOAT, [1, 144, "L"]), ("text_emb", FLOAT, [1, 256, "T"]), style_ttl,
                           text_mask, ("latent_mask", FLOAT, [1, 1, "L"]), ("total_step", FLOAT, [1]),
                           ("current_step", FLOAT, [1])], [("denoised_latent", FLOAT, [1, 144, "L"])], [
    helper.make_node("Mul", ["noisy_latent", "latent_mask"], ["masked"]),
    helper.make_node("Mul", ["masked", "keep"], ["denoised_latent"]),
], [const("keep", 0.9)])

# 3072 samples for each latent frame: its 144 values repeated, squashed into -0.5..0.5.
graph("vocoder", [("latent", FLOAT, [1, 144, "L"])], [("wav_tts", FLOAT, [1, "S"])], [
    helper.make_node("Transpose", ["latent"], ["frames"], perm=[0, 2, 1]),
    helper.make_node("Tile", ["frames", "repeats"], ["tiled"]),
    helper.make_node("Slice", ["tiled", "from", "to", "axis_two"], ["samples"]),
    helper.make_node("Reshape", ["samples", "flat"], ["raw"]),
    helper.make_node("Tanh", ["raw"], ["squashed"]),
    helper.make_node("Mul", ["squashed", "half"], ["wav_tts"]),
], [const("repeats", [1, 1, 22], np.int64), const("from", [0], np.int64), const("to", [3072], np.int64),
    const("axis_two", [2], np.int64), const("flat", [1, -1], np.int64), const("half", 0.5)])

with open(os.path.join(root, "onnx", "unicode_indexer.json"), "w") as out:
    json.dump([code % 200 for code in range(0x3000)], out)

for number, voice in enumerate(["F3", "F2", "M3", "M1"]):
    rng = np.random.default_rng(number)
    style = {name: {"dims": list(dims), "data": rng.normal(size=dims).round(4).tolist()}
             for name, dims in (("style_ttl", (1, 50, 256)), ("style_dp", (1, 8, 16)))}
    with open(os.path.join(root, "voice_styles", voice + ".json"), "w") as out:
        json.dump(style, out)
