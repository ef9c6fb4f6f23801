(ns nightclub.core
  (:require [clojure.main]))

(defn -main
  "Runs Clojure on the arguments: a REPL with none, -e EXPR, or a script path."
  [& args]
  (apply clojure.main/main args))
