package dev.norveren.ambientwidgets.glance

class ExtraLargeFaceWidgetReceiver : FaceWidgetReceiver(ExtraLargeFaceWidget())
